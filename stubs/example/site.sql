-- Example site for the ePlex driver: one integration controller reached at the gateway stand-in,
-- one gateway, two doors (lock UUIDs as externalId), a DevGroup, creds with holders and door access
-- privs, an access schedule, a passage door-mode schedule and a holiday calendar.

-- Devices (one table; DTYPE is the kind).
insert into Dev (DTYPE, unid, name, devPlatform, gatewayAddress, physicalParent_unid) values
    ('Controller', 1, 'ePlex integration', 'DORMAKABA_EPLEX', 'http://127.0.0.1:18450', null);
insert into Dev (DTYPE, unid, name, devPlatform, physicalParent_unid) values
    ('Controller', 2, 'ePlex gateway', 'DORMAKABA_EPLEX', 1);
insert into Dev (DTYPE, unid, name, devPlatform, devMod, externalId, physicalParent_unid) values
    ('Door', 10, 'Front door', 'DORMAKABA_EPLEX', 'DOOR_DORMAKABA_EPLEX', '6f1c2a3e-8b4d-4e2a-9c1f-00000000000a', 2),
    ('Door', 11, 'Office door', 'DORMAKABA_EPLEX', 'DOOR_DORMAKABA_EPLEX', '6f1c2a3e-8b4d-4e2a-9c1f-00000000000b', 2);
insert into Dev (DTYPE, unid, name) values ('DevGroup', 20, 'Offices');
insert into DevGroupMember (DevGroup_unid, members_unid) values (20, 11);

-- Office hours: an access schedule, Monday to Friday 08:00-18:00.
insert into Sched (unid, version, name, accessOnly, doorModeOnly) values (100, 1, 'Office hours', true, false);
insert into SchedElement (unid, sched_unid, start, stop) values (101, 100, '08:00:00', '18:00:00');
insert into SchedElementDay (SchedElement_unid, schedDays) values
    (101, 'MON'), (101, 'TUES'), (101, 'WED'), (101, 'THUR'), (101, 'FRI');

-- Lobby open: the front door stays unlocked (passage) Monday to Friday 09:00-12:00.
insert into Sched (unid, version, name, accessOnly, doorModeOnly) values (110, 1, 'Lobby open', false, true);
insert into SchedElement (unid, sched_unid, start, stop) values (111, 110, '09:00:00', '12:00:00');
insert into SchedElementDay (SchedElement_unid, schedDays) values
    (111, 'MON'), (111, 'TUES'), (111, 'WED'), (111, 'THUR'), (111, 'FRI');
insert into ScheduledDoorModePolicy (unid, sched_unid, door_unid, doorModeType) values (112, 110, 10, 'UNLOCKED');

-- Privileges: every door always; the front door and the offices in office hours.
insert into DoorAccessPriv (unid, version, name) values (200, 1, 'All doors, always'), (210, 1, 'Office hours');
insert into DoorAccessPrivElement (unid, priv_unid, door_unid, devGroup_unid, sched_unid) values
    (201, 200, 10, null, null),
    (202, 200, 11, null, null),
    (211, 210, 10, null, 100),
    (212, 210, null, 20, 100);

-- Holders and their creds: the Master card, and two users.
insert into CredHolder (unid, version, name) values (300, 1, 'Facility manager'), (301, 1, 'Alice'), (302, 1, 'Bob');
insert into Cred (unid, version, credHolder_unid, cardNumber, isMaster) values
    (400, 1, 300, 1193046, true),
    (401, 1, 301, 48879, false),
    (402, 1, 302, 51966, false);
insert into CredDoorAccessPriv (creds_unid, doorAccessPrivs_unid) values (400, 200), (401, 210), (402, 210);

-- Holidays: a one-off day off in 2027 and Christmas (two days), repeating every year.
insert into HolCal (unid, name) values (500, 'Holidays');
insert into Hol (unid, version, holCal_unid, date, numDays, isRepeat, numYearsRepeat, isPreserveSchedDay) values
    (501, 1, 500, '2027-03-15', 1, false, null, false),
    (502, 1, 500, '2020-12-25', 2, true, null, false);
