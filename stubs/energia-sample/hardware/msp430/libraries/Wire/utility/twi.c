#include "twi.h"

void twi_init(void) { }
