package pl.zendano.ledcontroller.model;

/**
 * Column name and accessors for a nullable Long primary key.
 */
public interface PrimaryKeyAware {
    public static final String ID = "id";

    public void setId(Long id);

    public Long getId();
}
