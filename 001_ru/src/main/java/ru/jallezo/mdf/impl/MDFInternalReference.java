package ru.jallezo.mdf.impl;

public class MDFInternalReference {
}
