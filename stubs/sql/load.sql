-- Loads the database stand-ins into the local PostgreSQL (creates the databases when missing):
--   psql -h localhost -U postgres -v ON_ERROR_STOP=1 -f stubs/sql/load.sql
select 'create database scheduler' where not exists (select from pg_database where datname = 'scheduler')\gexec
select 'create database pelladex' where not exists (select from pg_database where datname = 'pelladex')\gexec
\connect scheduler
\ir scheduler.sql
\connect pelladex
\ir sagapgm.sql
