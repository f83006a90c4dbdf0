// Sample install: F2802x system control.
void InitSysCtrl(void) { }
