// Sample install: Wire library.
#ifndef Wire_h
#define Wire_h
class TwoWire { public: void begin(); };
extern TwoWire Wire;
#endif
