/*
 * Models the calendar block nested in MedicalCard: display texts, an int state code and several
 * optional Integer values. Each is read from and written to JSON under a key that matches its
 * field name. parseModel fills the fields, toJson writes them back, and createModel builds a fresh
 * instance from a body. The nested STATE enum gives named constants with codes 0 to 5.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.MedicalCard;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class Calendar extends ResponseModelBase {
    public String Header;
    public String Description;
    public String PhaseText;
    /**
     * State is a primitive int and cannot be null, while the five Integer fields below can, which
     * lets them stay unset.
     */
    public int State;
    public Integer CycleLength; //TODO нетипизированные поля, либо интовые, либо размышлять, что может хранится
    public Integer MenstruationLength; //TODO либо интовые, либо размышлять, что может хранится,
    public Integer Today; //TODO либо интовые, либо размышлять, что может хранится,
    public Integer FollicularPhaseStart; //TODO либо интовые, либо размышлять, что может хранится,
    public Integer FollicularPhaseEnd; //TODO либо интовые, либо размышлять, что может хранится,

    /**
     * The empty constructor leaves every object field null and State at 0.
     */
    public Calendar() {

    }

    public Calendar(String jsonBody)
    {
        super(jsonBody);
    }

    /**
     * Assigns every field as given, with no parsing or range checks; the Integer arguments may be
     * null.
     */
    public Calendar(String Header,
                    String Description,
                    String PhaseText,
                    int State,
                    Integer CycleLength,
                    Integer MenstruationLength,
                    Integer Today,
                    Integer FollicularPhaseStart,
                    Integer FollicularPhaseEnd)
    {
        this.Header = Header;
        this.Description = Description;
        this.PhaseText = PhaseText;
        this.State = State;
        this.CycleLength = CycleLength;
        this.MenstruationLength = MenstruationLength;
        this.Today = Today;
        this.FollicularPhaseStart = FollicularPhaseStart;
        this.FollicularPhaseEnd = FollicularPhaseEnd;
    }

    @Override
    public void parseModel(String jsonBody)
    {

        // A JSONException stops the assignments at the failing key and prints the trace; fields
        // set earlier keep their new values.
        try {
            JSONObject jsonObject = new JSONObject(jsonBody);

            Header = getString(jsonObject, "Header");
            Description = getString(jsonObject, "Description");
            PhaseText = getString(jsonObject, "PhaseText");

            State = getInt(jsonObject,"State");

            CycleLength = getInteger(jsonObject, "CycleLength"); //TODO либо интовые, либо размышлять, что может хранится
            MenstruationLength = getInteger(jsonObject, "MenstruationLength"); //TODO либо интовые, либо размышлять, что может хранится,
            Today = getInteger(jsonObject, "Today"); //TODO либо интовые, либо размышлять, что может хранится,
            FollicularPhaseStart = getInteger(jsonObject, "FollicularPhaseStart"); //TODO либо интовые, либо размышлять, что может хранится,
            FollicularPhaseEnd = getInteger(jsonObject, "FollicularPhaseEnd");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object createModel(String jsonBody)
    {
        return new Calendar(jsonBody);
    }

    @Override
    public String toJson()
    {
        JSONObject jsonObject = new JSONObject();

        putIfNotNull(jsonObject, "Header", this.Header);
        putIfNotNull(jsonObject, "Description", this.Description);
        putIfNotNull(jsonObject, "PhaseText", this.PhaseText);
        putIfNotNull(jsonObject, "State", this.State);

        putIfNotNull(jsonObject, "CycleLength",this.CycleLength);
        putIfNotNull(jsonObject, "MenstruationLength", this.MenstruationLength);
        putIfNotNull(jsonObject, "Today", this.Today);
        putIfNotNull(jsonObject, "FollicularPhaseStart", this.FollicularPhaseStart);
        putIfNotNull(jsonObject, "FollicularPhaseEnd", this.FollicularPhaseEnd);

        return jsonObject.toString();
    }

    /**
     * Each constant overrides value() to return a fixed code. The codes currently match ordinal(),
     * but only value() stays the same if constants are reordered or inserted; for example,
     * Delay.value() is 4 wherever Delay sits in the list.
     */
    public enum STATE
    {
        None {
            public int value() {
                return 0;
            }
        },

        Pregnant {
            public int value() {
                return 1;
            }
        },

        Menstruation {
            public int value() {
                return 2;
            }
        },

        Follicular {
            public int value() {
                return 3;
            }
        },

        Delay {
            public int value() {
                return 4;
            }
        },

        ContraceptivesMenstruation {
            public int value() {
                return 5;
            }
        };

        /**
         * Abstract, so every constant must supply its own body; a new constant without one fails
         * to compile.
         */
        public abstract int  value();

    }
}
