// Sample install: F2802x peripheral registers.
int PieCtrlRegs;
