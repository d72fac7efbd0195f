-- Changes to the example site: Alice gets a new card, Bob's cred is deleted, and the one-off
-- holiday moves and grows to three days. A changed row bumps its version.
update Cred set cardNumber = 48880, version = version + 1 where unid = 401;
delete from CredDoorAccessPriv where creds_unid = 402;
delete from Cred where unid = 402;
update Hol set date = '2027-04-12', numDays = 3, version = version + 1 where unid = 501;
