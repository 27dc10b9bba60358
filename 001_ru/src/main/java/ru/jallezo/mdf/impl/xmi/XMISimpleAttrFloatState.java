package ru.jallezo.mdf.impl.xmi;

public class XMISimpleAttrFloatState {
}
