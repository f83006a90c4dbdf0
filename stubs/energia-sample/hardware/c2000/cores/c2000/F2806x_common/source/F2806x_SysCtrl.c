// Sample install: F2806x system control (not for F28027).
void InitSysCtrl(void) { }
