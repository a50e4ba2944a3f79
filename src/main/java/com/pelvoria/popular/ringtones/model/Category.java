package com.pelvoria.popular.ringtones.model;

/**
 * A ringtone category; the id is a numeric string, read by Gson from {"data":[{"id","name"}]}.
 */
public class Category {
    private String id;
    private String name;

    public static Category newCategory(String id, String name) {
        Category category = new Category();
        category.id = id;
        category.name = name;
        return category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
