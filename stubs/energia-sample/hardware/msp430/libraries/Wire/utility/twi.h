// Sample install: Wire library, two-wire interface.
void twi_init(void);
