-- Stand-in for the ERP's content (database "pelladex", IDBManager.DBType.DB2, unit "erp"): sample plant data in the tables
-- the mapping of com.pelladex.logistic.data creates (EclipseLink default names, lower case). Loaded, after load.sql, by
--   mvn -q -f stubs/data exec:java
-- which creates the tables when missing and runs this file; it empties every table first, production state included.
-- Years: CYCLECROW, CUSTORDER, CYCLECNOTE full year; ORDERMATERIAL system year (year - 1900); CONSUMABLEPRICE.VALIDFROM
-- system date CYYMMDD.
--
-- M01 automatic lathe: scan B100120 (OP 2026/1001/1/20), UDM (P)AAAAAAAAA101 (same phase, from the WIP of phase 10),
--   (P)AAAAAAAAA102 (quality gate of OP 2026/1004/1/20); lot change to B100420 or (P)AAAAAAAAA107; B100220 = OP 2026/1002/1/20;
--   (P)AAAAAAAAA106 = raw material, gets allocated at M01. MAT-C40 lots L2401 (OP 1001) and L2402 (OP 1004) at M01 give
--   the mixed-material warning.
-- M02 manual control bench: UDM (P)AAAAAAAAA201 or 202 (OP 2026/1002/1/10). A UDM "(P)AAAAAAAAAnnn" may be typed "(nnn".
-- Operators: 1001/1234 (N), 1002 no password yet (V), 1003/anna (A), 9001/admin (S, admin), 5001/sara (I, not production).
truncate table account, billofmaterialrow, consumableprice, controlquote, controlquotefrequence, controlquotetype, custorder,
	cyclecnote, cyclecrow, drawing, employee, instrument, instrumentcontrolquote, instrumentfamily, instrumentlog, item,
	itembarcode, itemmultprice, itemtype, machineproblemend, machineproblemstart, machinetool, machinetooltool,
	machinetooltoollog, ordermaterial, position, standingcause, task, toolproddata, toolproddatahistory, toolproddatasafety,
	toolprodjob, toolprodjobstop, toolprodjobstop_tools, toolprodjobstop_turnedtools, toolprodjobstoptool, toolprodpackaging,
	toolprodqualityresult, toolprodscrap, toolprodscrapdetail restart identity;

-- machines: shifts 06-14, 14-22, 22-24, 00-06; M01 maintenance every day at 13:30 for 30 minutes
insert into machinetool (code, description, dftposition, dftpositionstock, manual, multiodlmachine, maintday, maintstarttime,
		mainttime, shift1starttime, shift1duetime, shift2starttime, shift2duetime, shift3starttime, shift3duetime, shift4starttime,
		shift4duetime) values
	('M01', 'Tornio CNC a fantina mobile', 'P-M01', 'S-M01', false, false, '1111111', '13:30', 30, '06:00', '14:00', '14:00',
		'22:00', '22:00', '23:59:59', '00:00', '05:59:59'),
	('M02', 'Banco di controllo manuale', 'P-M02', '', true, false, '0000000', '06:00', 0, '06:00', '14:00', '14:00', '22:00',
		'22:00', '23:59:59', '00:00', '05:59:59');

insert into position (code, quality, waitingcontrol) values
	('P-M01', false, false), ('S-M01', false, false), ('P-M02', false, false), ('MAG01', false, false),
	('MAG-STR', false, false), ('QUAL', true, false), ('Q-ATT', true, true);

insert into employee (code, username, password, type) values
	(1001, 'ROSSI MARIO', '1234', 'N'), (1002, 'BIANCHI LUCA', '', 'V'), (1003, 'VERDI ANNA', 'anna', 'A'),
	(9001, 'NERI PAOLO', 'admin', 'S'), (5001, 'GIALLI SARA', 'sara', 'I');

insert into itemtype (code, en9100) values ('STD', false), ('AER', true);

insert into item (code, description, version, itemtypecode, pricebuy) values
	('ART100', 'Perno filettato M12', 'C', 'STD', 4.80000),
	('ART200', 'Boccola flangiata D30 (aeronautico)', 'A', 'AER', 7.20000),
	('MAT-C40', 'Barra tonda C40 D22', '', '', 1.35000),
	('MAT-F11', 'Barra tonda 11SMnPb37 D32', '', '', 1.60000),
	('UT-001', 'Inserto CNMG 120408 (conf. 10 pz)', '', '', 86.00000),
	('UT-002', 'Utensile filettare 16ER 1.5ISO', '', '', 35.00000),
	('UT-003', 'Punta a forare D10', '', '', 22.50000),
	('UT-004', 'Lama troncatrice 3 mm', '', '', 18.00000);

insert into itemmultprice (itemcode, deleted, buymult) values ('UT-001', 0, 10), ('UT-003', 1, 5);

insert into consumableprice (id, itemcode, validfrom, price) values
	(1, 'UT-002', 1250101, 2.50000), (2, 'UT-002', 1260701, 2.80000), (3, 'UT-004', 1260101, 1.90000);

insert into billofmaterialrow (id, itemcode, component) values (1, 'ART100', 'MAT-C40'), (2, 'ART200', 'MAT-F11');

-- the drawing archive: one sample PDF for every file, path relative to the project folder (else start the program with
-- -Dcom.pelladex.drawing.pathoverride=stubs/files;<project folder>/stubs/files)
insert into drawing (id, itemcode, version, filename, path) values
	(1, 'ART100', 'B', 'ART100_B_PALLINATO.pdf', 'stubs/files/sample-drawing.pdf'),
	(2, 'ART100', 'C', 'ART100_C.pdf', 'stubs/files/sample-drawing.pdf'),
	(3, 'ART100', 'C', 'ART100_C_PALLINATO.pdf', 'stubs/files/sample-drawing.pdf'),
	(4, 'ART200', 'A', 'ART200_A_PALLINATO.pdf', 'stubs/files/sample-drawing.pdf');

insert into task (code, description) values
	('TAG', 'Taglio spezzoni'), ('CTR', 'Controllo visivo e dimensionale'), ('TOR', 'Tornitura CNC');

insert into account (code) values ('F0001');

-- orders: phase 5 cut by a subcontractor, 10 checked on M02 (auxiliary), 20 turned on M01 (consumes the order's bar)
insert into custorder (id, type, year, number, lotno, version) values
	(1, 'OP', 2026, 1001, 1, 'C'), (2, 'OP', 2026, 1002, 1, 'A'), (3, 'OP', 2026, 1004, 1, 'C');

insert into cyclecrow (type, year, number, prg, prc, product_code, task_code, tool_code, account_code, phaseaus, barcode,
		barcodenext, spc, prodtime, version, phasetype, wrkquantity, totquantity) values
	('OP', 2026, 1001, 1, 5, 'ART100', 'TAG', null, 'F0001', false, 'B100105', 'B100110', '', 0, '', '', 500, 500),
	('OP', 2026, 1001, 1, 10, 'ART100', 'CTR', 'M02', null, true, 'B100110', 'B100120', '', 15, '', '', 480, 500),
	('OP', 2026, 1001, 1, 20, 'ART100', 'TOR', 'M01', null, false, 'B100120', '', 'QDAS-ART100-20', 42.5, '', 'S', 0, 500),
	('OP', 2026, 1002, 1, 5, 'ART200', 'TAG', null, 'F0001', false, 'B100205', 'B100210', '', 0, '', '', 300, 300),
	('OP', 2026, 1002, 1, 10, 'ART200', 'CTR', 'M02', null, true, 'B100210', 'B100220', '', 20, '', '', 0, 300),
	('OP', 2026, 1002, 1, 20, 'ART200', 'TOR', 'M01', null, false, 'B100220', '', 'QDAS-ART200-20', 55, '', 'S', 0, 300),
	('OP', 2026, 1004, 1, 5, 'ART100', 'TAG', null, 'F0001', false, 'B100405', 'B100410', '', 0, '', '', 200, 200),
	('OP', 2026, 1004, 1, 10, 'ART100', 'CTR', 'M02', null, true, 'B100410', 'B100420', '', 15, '', '', 200, 200),
	('OP', 2026, 1004, 1, 20, 'ART100', 'TOR', 'M01', null, false, 'B100420', '', 'QDAS-ART100-20', 42.5, '', 'S', 140, 200);

insert into cyclecnote (id, type, year, number, prg, prc, note) values
	(1, 'OP', 2026, 1001, 1, 20, 'Sbavare il filetto dopo la tornitura.'),
	(2, 'OP', 2026, 1001, 1, 20, 'Imballo in cassoni da 250 pezzi con interfalda.'),
	(3, 'OP', 2026, 1002, 1, 10, 'Controllo al 100% delle superfici della flangia.');

-- order rows: rowtype 1 = lot row with the ordered quantity, 4 = material of that lot (quantity 0 = ordered / lot quantity);
-- OP 1002 has none (the parameter sheet then shows the bill of material)
insert into ordermaterial (id, type, year, num, prg, rowtype, ordered, quantity, component, lot) values
	(1, 'OP', 126, 1001, 1, 1, 500, 0, 'ART100', ''),
	(2, 'OP', 126, 1001, 2, 4, 125, 0, 'MAT-C40', 'L2401'),
	(3, 'OP', 126, 1002, 1, 1, 300, 0, 'ART200', ''),
	(4, 'OP', 126, 1004, 1, 1, 200, 0, 'ART100', ''),
	(5, 'OP', 126, 1004, 2, 4, 50, 0.25, 'MAT-C40', 'L2402');

-- UDMs: bolno = phase that produced the unit (blank for raw material); position = where it lies
insert into itembarcode (id, status, bolno, position, itemcode, itemlot, qualitygate, remainingqty, lastdate, warehouse) values
	('AAAAAAAAA101', 'OPEN', 'B100110', 'S-M01', 'ART100', 'OP1001', false, 480, '2026-12-14 13:10', 'SL'),
	('AAAAAAAAA102', 'OPEN', 'B100420', 'S-M01', 'ART100', 'OP1004', true, 60, '2026-12-12 09:40', 'SL'),
	('AAAAAAAAA103', 'OPEN', '', 'P-M01', 'MAT-C40', 'L2401', false, 100, '2026-12-14 15:00', 'MP'),
	('AAAAAAAAA104', 'OPEN', '', 'P-M01', 'MAT-C40', 'L2402', false, 40, '2026-12-11 07:20', 'MP'),
	('AAAAAAAAA105', 'OPEN', '', 'S-M01', 'MAT-F11', 'L2410', false, 120, '2026-12-13 10:05', 'MP'),
	('AAAAAAAAA106', 'OPEN', '', 'MAG01', 'MAT-C40', 'L2401', false, 500, '2026-12-01 08:00', 'MP'),
	('AAAAAAAAA107', 'OPEN', 'B100410', 'MAG01', 'ART100', 'OP1004', false, 200, '2026-12-10 16:30', 'SL'),
	('AAAAAAAAA199', 'CLOSED', 'B100205', 'MAG01', 'ART200', 'OP1002', false, 0, '2026-12-09 11:00', 'SL'),
	('AAAAAAAAA201', 'OPEN', 'B100205', 'P-M02', 'ART200', 'OP1002', false, 150, '2026-12-14 08:30', 'SL'),
	('AAAAAAAAA202', 'OPEN', 'B100205', 'P-M02', 'ART200', 'OP1002', false, 150, '2026-12-14 08:35', 'SL');

-- stop causes, in button order; type B machine problem, R/K/Q note (Q closes itself), 9 tool change, 7 maintenance, S notes
insert into standingcause (code, type, description, note, manual) values
	('01', 'B', 'Guasto macchina', 'Descrivere il guasto', false),
	('02', 'R', 'Attesa materiale', 'Materiale mancante a bordo macchina', false),
	('03', 'K', 'Attesa attrezzista', 'Attrezzista non disponibile', false),
	('04', 'Q', 'Attesa qualità', 'Chiamata la qualità', false),
	('05', '9', 'Cambio utensile', 'Sostituzione utensili usurati', false),
	('06', '7', 'Manutenzione programmata', 'Manutenzione programmata giornaliera', false),
	('07', 'S', 'Sicurezza e pulizia', 'Pulizia area di lavoro', false),
	('M1', 'B', 'Guasto attrezzatura', 'Descrivere il guasto', true),
	('M2', 'R', 'Attesa materiale', 'UDM da controllare mancanti', true),
	('M3', 'K', 'Attesa capoturno', 'Capoturno non disponibile', true),
	('M4', 'Q', 'Attesa qualità', 'Chiamata la qualità', true),
	('M5', '9', 'Cambio calibri', 'Sostituzione calibri', true),
	('M6', '7', 'Manutenzione banco', 'Manutenzione del banco', true),
	('M7', 'S', 'Sicurezza e pulizia', 'Pulizia del banco', true);

insert into machineproblemstart (code, description) values
	('P01', 'Allarme mandrino'), ('P02', 'Perdita olio'), ('P03', 'Errore caricatore barra');
insert into machineproblemend (code, description) values
	('E01', 'Sostituito componente'), ('E02', 'Reset allarme'), ('E03', 'Intervento manutenzione esterna');

-- control plan: frequency PROD quotes are checked in production, SET only in setup; direct scrap "0".."5"
insert into controlquotefrequence (code, type) values ('SET', 'SETUP'), ('PRD', 'PROD');
insert into controlquotetype (code, description) values
	('DIA', 'Diametro'), ('LUN', 'Lunghezza'), ('FIL', 'Filettatura'), ('RUG', 'Rugosità'), ('VIS', 'Visivo');
insert into instrumentfamily (code, measuretype) values
	('MIC', '1'), ('CAL', '1'), ('TAM', '2'), ('RUG', '1'), ('VIS', '3');

insert into controlquote (id, kind, item_code, task_code, version, prg, balluneddrawing, note, type_code, minvalue, maxvalue,
		directscrap, toolcode, frequencetype_code, instrfamily_code) values
	(1, 'N', 'ART100', 'TOR', 'C', 1, 1, 'Diametro esterno 20 h7', 'DIA', 19.979, 20.000, '3', '', 'PRD', 'MIC'),
	(2, 'N', 'ART100', 'TOR', 'C', 2, 2, 'Lunghezza 45 +/-0,1', 'LUN', 44.900, 45.100, '1', '', 'PRD', 'CAL'),
	(3, 'N', 'ART100', 'TOR', 'C', 3, 3, 'Filetto M12x1,5 6g', 'FIL', null, null, '0', '', 'PRD', 'TAM'),
	(4, 'N', 'ART100', 'TOR', 'C', 4, 4, 'Rugosità Ra 1,6', 'RUG', 0, 1.600, '2', 'M01', 'PRD', 'RUG'),
	(5, 'N', 'ART100', 'TOR', 'C', 5, 5, 'Aspetto superficiale, assenza bave', 'VIS', null, null, '4', '', 'PRD', 'VIS'),
	(6, 'N', 'ART100', 'TOR', 'C', 6, 6, 'Smusso 0,5x45', 'LUN', 0.400, 0.600, '5', '', 'SET', 'CAL'),
	(7, 'N', 'ART100', 'TOR', 'C', 7, 7, 'Planarità faccia (solo M03)', 'LUN', 0, 0.020, '0', 'M03', 'PRD', null),
	(11, 'QG', 'ART100', 'TOR', 'C', 1, 1, 'Diametro esterno 20 h7 (quality gate)', 'DIA', 19.979, 20.000, '3', '', 'PRD', 'MIC'),
	(12, 'QG', 'ART100', 'TOR', 'C', 2, 5, 'Aspetto superficiale (quality gate)', 'VIS', null, null, '5', '', 'PRD', 'VIS'),
	(31, 'N', 'ART200', 'TOR', 'A', 1, 1, 'Diametro 30 g6', 'DIA', 29.980, 29.993, '3', '', 'PRD', 'MIC'),
	(32, 'N', 'ART200', 'TOR', 'A', 2, 2, 'Lunghezza 60 +/-0,2', 'LUN', 59.800, 60.200, '1', '', 'PRD', 'CAL'),
	(41, 'N', 'ART200', 'CTR', 'A', 1, 1, 'Assenza bave e ammaccature', 'VIS', null, null, '4', '', 'PRD', 'VIS'),
	(42, 'N', 'ART200', 'CTR', 'A', 2, 2, 'Lunghezza spezzone 62 +/-0,5', 'LUN', 61.500, 62.500, '3', '', 'PRD', 'CAL'),
	(43, 'N', 'ART200', 'CTR', 'A', 3, 3, 'Diametro barra 32 +/-0,1', 'DIA', 31.900, 32.100, '5', '', 'PRD', 'CAL');

insert into instrument (code, position_code, printid, description, brand, model, serialno, lastcalibration, positionstock_code,
		minrange, maxrange, resolution, nextcalibration, note) values
	('STR-001', 'P-M01', 'MIC-0101', 'Micrometro per esterni 0-25', 'Mitutoyo', '293-240', '71234', '2026-06-10', 'MAG-STR', 0, 25, 0.001, '2027-06-10', ''),
	('STR-002', 'P-M01', 'CAL-0205', 'Calibro a corsoio 0-150', 'Mitutoyo', '500-181', '80211', '2026-05-20', 'MAG-STR', 0, 150, 0.01, '2027-05-20', ''),
	('STR-003', 'P-M01', 'TAM-0012', 'Tampone filettato M12x1,5 6H', 'Vermont', 'P-N', 'T5512', '2026-03-01', 'MAG-STR', null, null, null, '2027-03-01', 'Passa/non passa'),
	('STR-004', 'P-M01', 'RUG-0001', 'Rugosimetro portatile', 'Mahr', 'M310', 'R1020', '2026-09-15', 'MAG-STR', 0, 10, 0.001, '2027-09-15', ''),
	('STR-005', 'P-M02', 'CAL-0207', 'Calibro a corsoio 0-150', 'Mitutoyo', '500-181', '80219', '2026-05-20', 'MAG-STR', 0, 150, 0.01, '2027-05-20', ''),
	('STR-006', null, 'MIC-0102', 'Micrometro per esterni 25-50', 'Mitutoyo', '293-241', '71240', '2026-06-10', 'MAG-STR', 25, 50, 0.001, '2027-06-10', 'In magazzino');

-- instruments assigned by quality to the quotes on each machine (every instrument quote of the phases is covered)
insert into instrumentcontrolquote (id, tool_code, instrument_code, controlquote_id) values
	(1, 'M01', 'STR-001', 1), (2, 'M01', 'STR-002', 2), (3, 'M01', 'STR-003', 3), (4, 'M01', 'STR-004', 4),
	(5, 'M01', 'STR-002', 6), (6, 'M01', 'STR-001', 11), (7, 'M01', 'STR-001', 31), (8, 'M01', 'STR-002', 32),
	(9, 'M02', 'STR-005', 42), (10, 'M02', 'STR-005', 43);

-- parameter sheet of M01: tools per position (T04 empty) and issues of the sheet
insert into machinetooltool (machinetool, item, task, position, tool_code, profile) values
	('M01', 'ART100', 'TOR', 'T01', 'UT-001', false), ('M01', 'ART100', 'TOR', 'T02', 'UT-002', true),
	('M01', 'ART100', 'TOR', 'T03', 'UT-003', false), ('M01', 'ART100', 'TOR', 'T04', null, false),
	('M01', 'ART100', 'TOR', 'T05', 'UT-004', false), ('M01', 'ART200', 'TOR', 'T01', 'UT-001', false),
	('M01', 'ART200', 'TOR', 'T05', 'UT-004', false);
insert into machinetooltoollog (id, machinetool, item, task, program, programversion, logdate, username) values
	(1, 'M01', 'ART100', 'TOR', 'O1001', 'A', '2026-03-02 10:00', 'ROSSI MARIO'),
	(2, 'M01', 'ART100', 'TOR', 'O1001', 'B', '2026-11-20 14:30', 'VERDI ANNA'),
	(3, 'M01', 'ART200', 'TOR', 'O2001', 'A', '2026-09-15 09:00', 'ROSSI MARIO');

-- measures of two approvals of OP 2026/1001/1/20 on M01 by quality (the last one first in the approval dialog)
insert into toolprodqualityresult (tool_code, type, year, number, prg, prc, movdate, movuser_code, controlquote_id, value, status) values
	('M01', 'OP', 2026, 1001, 1, 20, '2026-12-11 07:40', 5001, 1, 20.004, 'KO'),
	('M01', 'OP', 2026, 1001, 1, 20, '2026-12-11 07:40', 5001, 2, 45.030, 'OK'),
	('M01', 'OP', 2026, 1001, 1, 20, '2026-12-14 07:35', 5001, 1, 19.990, 'OK'),
	('M01', 'OP', 2026, 1001, 1, 20, '2026-12-14 07:35', 5001, 2, 45.020, 'OK'),
	('M01', 'OP', 2026, 1001, 1, 20, '2026-12-14 07:35', 5001, 4, 0.900, 'OK');
