package ru.jallezo.mdf.impl;

public class XMI11MOF13ReaderDOM {
}
