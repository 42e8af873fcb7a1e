3/cave.map,/cave.i
03,2
d3,4
H地牢
I
