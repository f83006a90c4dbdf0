// MultiBlink: two tasks blink two LEDs at their own pace.
void setup() {
  pinMode(RED_LED, OUTPUT);
}

void loop() {
  digitalWrite(RED_LED, !digitalRead(RED_LED));
  delay(500);
}
