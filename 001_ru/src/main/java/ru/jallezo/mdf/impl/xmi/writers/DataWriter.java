package ru.jallezo.mdf.impl.xmi.writers;

public class DataWriter {
}
