package ru.jallezo.mdf.impl;

public interface MDFRichText {
}
