7talk,0
7slain,0
