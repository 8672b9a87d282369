-- Creates the tables and the rows the server needs, in the database ij is connected to:
--   cd 001_torrotix/src/main/resources/db/derby
--   java -Dij.database='jdbc:derby://localhost:11366/anthill3;create=true' -cp <derbytools.jar>:<derbyclient.jar> org.apache.derby.tools.ij create.sql
RUN 'schema.sql';
RUN 'seed.sql';
