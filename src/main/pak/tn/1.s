3/town.map,/town.i
05,6
<1,down,8,4
<2,down,11,4
H小镇
f
I
