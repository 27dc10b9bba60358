package ru.jallezo.mdf.ext.event;

public enum RefuseReason {
}
