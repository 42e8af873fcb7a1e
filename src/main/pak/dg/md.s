8slain,1
