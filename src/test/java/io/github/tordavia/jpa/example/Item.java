/*
 * JPA entity for the examples, with a generated id, a required name and a deleted flag that starts
 * at 0 on every new instance; the protected no-argument constructor is there for JPA.
 */
package io.github.tordavia.jpa.example;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * 示例实体，deleted为1表示已软删除
 */
@Entity
public class Item {

    @Id
    @GeneratedValue
    private Long id;

    @Column(nullable = false)
    private String name;

    private Integer deleted = 0;

    protected Item() {
    }

    public Item(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
