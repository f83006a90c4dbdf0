/* Sample install: F2802x header sections. */
SECTIONS { }
