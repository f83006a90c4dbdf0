#include "Servo.h"

void Servo::attach(int pin) { }
void Servo::write(int angle) { }
