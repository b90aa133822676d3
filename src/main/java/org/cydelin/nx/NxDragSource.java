package org.cydelin.nx;

/** 可被拖拽的來源 */
public interface NxDragSource {
}
