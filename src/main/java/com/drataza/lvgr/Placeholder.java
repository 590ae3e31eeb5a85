package com.drataza.lvgr;

/* package */ final class Placeholder {
}
