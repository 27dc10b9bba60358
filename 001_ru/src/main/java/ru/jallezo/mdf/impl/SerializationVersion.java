package ru.jallezo.mdf.impl;

public enum SerializationVersion {
}
