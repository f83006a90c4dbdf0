#include "Sensor.h"

int readSensor(void) { Wire.begin(); return 0; }
