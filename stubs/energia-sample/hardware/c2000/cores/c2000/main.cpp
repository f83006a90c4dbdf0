#include "Energia.h"

int main(void)
{
    setup();
    for (;;) loop();
}
