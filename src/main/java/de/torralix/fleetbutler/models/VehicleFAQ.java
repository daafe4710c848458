package de.torralix.fleetbutler.models;

import java.util.List;

/**
 * The help topics of one vehicle model, as assets/faq.json lists them.
 */
public class VehicleFAQ {

    public String model;
    public List<FAQItem> faqItems;
}
