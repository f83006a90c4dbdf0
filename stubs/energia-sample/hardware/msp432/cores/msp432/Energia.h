// Sample install: the msp432 core header.
#ifndef Energia_h
#define Energia_h
#include "pins_energia.h"
void setup(void);
void loop(void);
#endif
