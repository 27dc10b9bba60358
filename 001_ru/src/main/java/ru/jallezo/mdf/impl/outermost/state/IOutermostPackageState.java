package ru.jallezo.mdf.impl.outermost.state;

public interface IOutermostPackageState {
}
