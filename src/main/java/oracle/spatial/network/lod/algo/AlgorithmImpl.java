package oracle.spatial.network.lod.algo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.spatial.network.lod.LODNetworkException;

/**
 * An Algorithm that calls a named public method of a target object. The method is found by its
 * name and parameter types when compute runs, and the input of compute are its arguments.
 */
public class AlgorithmImpl implements Algorithm {

  private Object target;
  private String methodName;
  private Class<?>[] parameterTypes;

  /**
   * @param target the object whose method is called.
   * @param methodName the name of the method.
   * @param parameterTypes the parameter types of the method, exactly as declared.
   */
  public AlgorithmImpl(Object target, String methodName, Class<?>... parameterTypes) {
    this.target = target;
    this.methodName = methodName;
    this.parameterTypes = parameterTypes;
  }

  /**
   * A LODNetworkException thrown by the method is passed on as is; any other failure is wrapped
   * in a LODNetworkException.
   */
  public Object compute(Object... input) throws LODNetworkException {
    try {
      // getMethod finds only public methods, inherited ones included. The parameter types must
      // match the declaration exactly; subtypes do not match.
      Method method = target.getClass().getMethod(methodName, parameterTypes);
      // the class of the target need not be public
      method.setAccessible(true);
      // The input must match the parameters in number and type. Primitive parameters are unboxed
      // from their wrappers.
      return method.invoke(target, input);
    } catch (InvocationTargetException e) {
      // The method's own LODNetworkException is unwrapped so callers see it unchanged.
      if (e.getCause() instanceof LODNetworkException) {
        throw (LODNetworkException) e.getCause();
      }
      throw new LODNetworkException(e);
    } catch (Exception e) {
      throw new LODNetworkException(e);
    }
  }
}
