package ru.jallezo.mdf.impl.xmi;

public class XMIElementContentState {
}
