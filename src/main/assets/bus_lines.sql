INSERT INTO bus_lines (line_id, line_name, line_number, order_number, type_id) VALUES (11, 'Plaza del Mercado - Hospital General', '01', 1, 1);
INSERT INTO bus_lines (line_id, line_name, line_number, order_number, type_id) VALUES (12, 'Estación de Autobuses - Playa de Levante', '02', 2, 1);
INSERT INTO bus_lines (line_id, line_name, line_number, order_number, type_id) VALUES (13, 'Circular Plaza del Mercado - Barrio Alto', '03', 3, 1);
INSERT INTO bus_lines (line_id, line_name, line_number, order_number, type_id) VALUES (51, 'Paseo del Puerto - Ronda Norte', 'N1', 4, 2);
