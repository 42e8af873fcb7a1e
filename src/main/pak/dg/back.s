M/tn.pak
6/1.s
