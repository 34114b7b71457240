-- The network BI_TEST that LODUserDataIOSDO.main reads and writes: a small logical network of
-- proteins (nodes, with the node user data PROTEIN_NAME) and their interactions (links), owned
-- by the user MDNETWORK. Run once, as MDNETWORK, on a new database of the H2 server that stands
-- for the database server (see README, "The database server's stand-in").

-- the server's own objects (the stand-in's server.sql, on the H2 server's classpath)
RUNSCRIPT FROM 'classpath:/oracle/jdbc/h2/server.sql';

-- the user works in a schema of its own name
CREATE SCHEMA IF NOT EXISTS MDNETWORK;
SET SCHEMA MDNETWORK;
SET SCHEMA_SEARCH_PATH MDNETWORK, MDSYS;

-- node and link tables, made by the server's procedures, and the node user data column
CALL SDO_NET.CREATE_NODE_TABLE('BI_TEST_NODE$', NULL, NULL, NULL, NULL, 1, TRUE);
CALL SDO_NET.CREATE_LINK_TABLE('BI_TEST_LINK$', NULL, NULL, 'COST', 1);
ALTER TABLE BI_TEST_NODE$ ADD PROTEIN_NAME VARCHAR2(32);

INSERT INTO BI_TEST_NODE$ (NODE_ID, ACTIVE, PROTEIN_NAME) VALUES
  (1, 'Y', 'KINASE_A'), (2, 'Y', 'KINASE_B'), (3, 'Y', 'PHOSPHATASE_C'), (4, 'Y', 'RECEPTOR_D');
INSERT INTO BI_TEST_LINK$ (LINK_ID, START_NODE_ID, END_NODE_ID, ACTIVE, LINK_LEVEL, COST) VALUES
  (1, 1, 2, 'Y', 1, 1), (2, 2, 3, 'Y', 1, 1), (3, 3, 4, 'Y', 1, 1), (4, 1, 3, 'Y', 1, 2);

-- the network and its user data, registered as on the server
INSERT INTO USER_SDO_NETWORK_METADATA (NETWORK, NETWORK_CATEGORY, NO_OF_HIERARCHY_LEVELS,
  NODE_TABLE_NAME, LINK_TABLE_NAME, LINK_DIRECTION, LINK_COST_COLUMN, USER_DEFINED_DATA)
  VALUES ('BI_TEST', 'LOGICAL', 1, 'BI_TEST_NODE$', 'BI_TEST_LINK$', 'UNDIRECTED', 'COST', 'Y');
INSERT INTO USER_SDO_NETWORK_USER_DATA (NETWORK, TABLE_TYPE, DATA_NAME, DATA_TYPE, DATA_LENGTH)
  VALUES ('BI_TEST', 'NODE', 'PROTEIN_NAME', 'VARCHAR2', 32);
