M/dg.pak
6/2.s
