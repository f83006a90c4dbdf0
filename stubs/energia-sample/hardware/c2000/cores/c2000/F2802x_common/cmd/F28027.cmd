/* Sample install: F28027 memory map. */
MEMORY { }
