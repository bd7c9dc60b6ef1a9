-- Stand-in for the event data that the rest of the app stores before the live-sync service runs.
INSERT INTO config VALUES ('demo', '2099-12-31 18:00:00', 'Europe/Berlin', 1, 15);
INSERT INTO sessions VALUES (1, 'session', '2030-06-01 10:00:00', 'Hall A'), (2, 'subsession', '2030-06-01 11:30:00', 'Room 2'),
    (3, 'session', '2030-06-01 12:00:00', 'Hall B'), (4, 'session', '2030-06-02 09:00:00', 'Hall C');
INSERT INTO meetings VALUES (10, 2, '2030-06-01 14:00:00', 'Meeting point 1'), (11, 3, '2030-06-01 15:00:00', 'Meeting point 2');
INSERT INTO udm VALUES ('sessions', 1), ('sessions', 4);
