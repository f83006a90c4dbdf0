void setupBlue() {
  pinMode(BLUE_LED, OUTPUT);
}

void loopBlue() {
  digitalWrite(BLUE_LED, !digitalRead(BLUE_LED));
  delay(300);
}
