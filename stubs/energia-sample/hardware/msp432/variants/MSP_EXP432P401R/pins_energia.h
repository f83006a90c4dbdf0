// Sample install: pin map of the MSP_EXP432P401R variant.
#define RED_LED 2
#define BLUE_LED 3
