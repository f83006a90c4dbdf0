#include "Energia.h"

void pinMode(int pin, int mode) { }
