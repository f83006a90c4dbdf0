/*
  Blink: turns the red LED on for one second, then off for one second, repeatedly.
*/
#define LED RED_LED

void setup() {
  pinMode(LED, OUTPUT);
}

void loop() {
  digitalWrite(LED, HIGH);
  delay(1000);
  digitalWrite(LED, LOW);
  delay(1000);
}
