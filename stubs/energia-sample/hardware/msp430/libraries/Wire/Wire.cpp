#include "Wire.h"
#include "utility/twi.h"

TwoWire Wire;
void TwoWire::begin() { twi_init(); }
