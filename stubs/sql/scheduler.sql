-- Stand-in for the production scheduler's database (SQL Server at the plant, IDBManager.DBType.SQLSERVER, unit "scheduler"):
-- only the tables and columns the two native queries of DftMachineService.findNextOrder / chkPrvStatus read, unquoted.
-- ANNORD holds the ERP system year (year - 1900, see DateHelper). Load into the database "scheduler".
drop table if exists ProdOrderPhaseNG;
drop table if exists TaskNG;
drop table if exists PRODORDER;

create table PRODORDER (
	ORDID integer primary key,
	TIPORD varchar(2) not null,
	ANNORD numeric(3) not null,
	NUMORD numeric(6) not null,
	PROORD numeric(6) not null,
	PRODUCT_CODE varchar(20),
	SYSTEMSTATUS varchar(1) -- '0' = order withdrawn
);

create table TaskNG (
	TASKID integer primary key,
	TASKSTATUS varchar(10) not null, -- PLACED = scheduled, not yet produced
	STARTDATE timestamp not null
);

create table ProdOrderPhaseNG (
	ORDID integer not null references PRODORDER,
	sequence integer not null,
	TOOL_CODE varchar(3) not null,
	TASK_TASKID integer not null references TaskNG,
	primary key (ORDID, sequence)
);

-- M01: OP/2026/1003/1 (withdrawn) comes first by date but is skipped; next is OP/2026/1001/1 (previous phase on M02
-- completed), then OP/2026/1002/1 whose previous phase on M02 is still PLACED. M02: OP/2026/1002/1 phase 10.
insert into PRODORDER values
	(1, 'OP', 126, 1001, 1, 'ART100', '1'),
	(2, 'OP', 126, 1002, 1, 'ART200', null),
	(3, 'OP', 126, 1003, 1, 'ART300', '0');
insert into TaskNG values
	(1, 'COMPLETED', '2026-12-14 06:00'),
	(2, 'PLACED', '2026-12-16 06:00'),
	(3, 'PLACED', '2026-12-16 14:00'),
	(4, 'PLACED', '2026-12-17 06:00'),
	(5, 'PLACED', '2026-12-15 06:00');
insert into ProdOrderPhaseNG values
	(1, 10, 'M02', 1),
	(1, 20, 'M01', 2),
	(2, 10, 'M02', 3),
	(2, 20, 'M01', 4),
	(3, 10, 'M01', 5);
