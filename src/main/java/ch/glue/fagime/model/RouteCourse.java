package ch.glue.fagime.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A route of the line list with its courses, usually one per direction.
 */
public class RouteCourse {

    private Route route;
    private List<Course> courses = new ArrayList<>();

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public List<Course> getCourses() {
        return courses;
    }

    public void setCourses(List<Course> courses) {
        this.courses = courses;
    }
}
