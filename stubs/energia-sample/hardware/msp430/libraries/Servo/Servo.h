// Sample install: Servo library.
#ifndef Servo_h
#define Servo_h
class Servo { public: void attach(int pin); void write(int angle); };
#endif
