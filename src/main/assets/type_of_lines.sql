INSERT INTO type_of_lines (type_id, type_of_line) VALUES (1, 'Urbanas');
INSERT INTO type_of_lines (type_id, type_of_line) VALUES (2, 'Nocturnas');
