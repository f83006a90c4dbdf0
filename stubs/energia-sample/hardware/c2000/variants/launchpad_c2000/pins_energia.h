// Sample install: pin map of the launchpad_c2000 variant.
#define RED_LED 2
#define BLUE_LED 3
