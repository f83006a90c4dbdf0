/* Sample install: msp432 linker script. */
ENTRY(resetISR)
