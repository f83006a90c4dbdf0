// Sample install: pin map of the launchpad variant.
#define RED_LED 2
#define BLUE_LED 3
