package ru.jallezo.mdf.impl;

public class AttributeKey {
}
