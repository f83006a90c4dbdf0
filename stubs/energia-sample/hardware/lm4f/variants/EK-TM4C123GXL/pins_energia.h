// Sample install: pin map of the EK-TM4C123GXL variant.
#define RED_LED 2
#define BLUE_LED 3
