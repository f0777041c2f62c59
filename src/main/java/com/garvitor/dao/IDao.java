/*
 * The contract for entity storage: fetch by id, insert, update, delete by entity or id, and list
 * all.
 */
package com.garvitor.dao;

import com.garvitor.gameapp.common.Identifiable;

import java.util.List;

public interface IDao<T extends Identifiable> {
    T get(Object id);
    T insert(T entity);
    T update(T entity);
    boolean delete(T entity);
    int deleteById(Object id);
    List<T> getAllList();
}
