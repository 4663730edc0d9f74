/*
 * Declares queue operations over Collection in two styles: add, remove and element signal failure
 * or emptiness by throwing, while offer, poll and peek report it through false or null.
 */
package com.lanvenor.autoupdater.AfinalHttp;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {

    /**
     * 把元素追加到队列中，如果成功，返回true， 否则，抛出异常
     */
    @Override
    boolean add(E o);

    /**
     * 添加元素到队列， 不能添加返回false， 和add不同，add会抛出异常
     */
    boolean offer(E o);

    /**
     * 获取并删除队列头
     */
    E remove();

    /**
     * 获取并删除队列头。如果队列为空，返回null
     */
    E poll();

    /**
     * 获取队列头，如果队列为空，抛出异常
     */
    E element();

    /**
     * 获取队列头，如果队列为空，返回null
     */
    E peek();

}
