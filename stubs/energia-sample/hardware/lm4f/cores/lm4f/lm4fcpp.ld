/* Sample install: lm4f linker script. */
ENTRY(ResetISR)
