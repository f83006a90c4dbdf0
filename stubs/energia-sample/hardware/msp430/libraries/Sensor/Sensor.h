// Sample install: Sensor library, which uses the Wire library.
#ifndef Sensor_h
#define Sensor_h
#include <Wire.h>
int readSensor(void);
#endif
