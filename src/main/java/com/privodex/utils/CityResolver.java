/*
 * Maps a parsed address to a canonical city, region or zone name, and reports whether the country
 * and the city were recognized. resolveCity first scans a supplied list of Country records for the
 * country name. It then runs a country-specific chain of string comparisons in which the first
 * true condition picks the output name, so the order of the branches decides overlaps. Rows
 * compare the city component, the neighborhood, borough, state or county, or a separate department
 * argument, and some compare accent-folded text through stripAccents. The result pairs a FlagPair
 * of the two booleans with the chosen name, which is empty when nothing matched.
 */
package com.privodex.utils;

import com.privodex.model.Country;

import java.util.ArrayList;

/**
 * Holds only static helpers and no fields, so calls share no state and need no order.
 */
public class CityResolver {

    /**
     * Expects parts to hold at least six entries, in the order country, city, neighborhood,
     * borough, state, county. With fewer, the first missing get throws IndexOutOfBoundsException.
     * The list supplies accepted country names beyond those that have their own block below, and
     * department is read only in the Peru block. Matching is exact and case-sensitive unless a row
     * says otherwise. Example: parts ["Chile", "Talca", "", "", "Maule Region", ""] gives flags
     * (true, true) and the city Talca.
     */
    public static Pair<FlagPair, String> resolveCity(ArrayList<String> parts, ArrayList<Country> list, String department) {
        // Each component is bound once and only used as the receiver of equals calls. A null
        // countryName throws NullPointerException no later than the Argentina test. A null entry
        // in another position throws only when some row calls equals or stripAccents on it.
        String countryName = parts.get(0);
        String cityName = parts.get(1);
        String neighborhood = parts.get(2);
        String borough = parts.get(3);
        String state = parts.get(4);

        String county = parts.get(5);
        // Starts false and becomes true through the list scan below or by entering any of the
        // twelve country blocks. Nothing resets it to false.
        boolean is_validCountry = false;
        // A linear scan that stops at the first match. With an empty list, the flag depends on the
        // country blocks alone. Each element's getName() must be non-null, or its equals call
        // throws.
        for (Country country : list) {
            // Because && binds tighter than ||, this reads as an exact match or one of three
            // accent pairs. A list entry of Brasil accepts the input Brazil, Perú accepts Peru,
            // and Panamá accepts Panama. The pairing goes one way only: a list entry of Brazil
            // does not accept an input of Brasil.
            if (country.getName().equals(countryName) || country.getName().equals("Brasil") && countryName.equals("Brazil") || country.getName().equals("Perú") && countryName.equals("Peru") || country.getName().equals("Panamá") && countryName.equals("Panama")) {
                is_validCountry = true;
                break;
            }
        }
        // The empty string means no city was found. Every branch below assigns a non-empty name,
        // so validCity is true exactly when some branch fired.
        String city = "";
        // Country blocks test the exact, case-sensitive country name, and entering one marks the
        // country valid even when the list lacks it. Inside a block, the first true condition
        // wins, so a later row never sees an input that an earlier row already took.
        if (countryName.equals("Argentina")) {
            is_validCountry = true;
            if (cityName.equals("Avellaneda")) {
                city = "Avellaneda";
            } else if (state.equals("Cordoba") && county.equals("Unión Department")) {
                city = "Bell Ville";
            } else if (cityName.equals("Berazategui")) {
                city = "Berazategui";
            } else if (cityName.equals("Campana")) {
                city = "Campana";
            } else if (cityName.equals("Córdoba")) {
                city = "Córdoba";
            } else if (state.equals("Cordoba") && county.equals("Cruz del Eje Department")) {
                city = "Cruz del Eje";
            } else if (cityName.equals("Belén de Escobar")) {
                city = "Escobar";
            } else if (cityName.equals("Gral Rodríguez")) {
                city = "General Rodríguez";
            } else if (state.equals("Cordoba") && county.equals("Colón Department")) {
                city = "Jesús María";
            } else if (cityName.equals("José C. Paz")) {
                city = "José Clemente Paz";
            } else if (state.equals("Cordoba") && county.equals("Santa María Department")) {
                city = "La Calera";
            } else if (cityName.equals("Luján")) {
                city = "Luján";
            } else if (cityName.equals("Mendoza") && county.equals("Maipú Department")) {
                city = "Maipú";
            } else if (cityName.equals("Mendoza")) {
                city = "Mendoza";
            } else if (cityName.equals("Marcos Juárez")) {
                city = "Marcos Juarez";
            } else if (cityName.equals("Oncativo") && state.equals("Cordoba")) {
                city = "Oncativo";
            } else if (cityName.equals("Pilar Centro")) {
                city = "Pilar";
            } else if (cityName.equals("Pinamar")) {
                city = "Pinamar";
            } else if (cityName.equals("Unquillo") && state.equals("Cordoba") && county.equals("Colón Departament")) {
                city = "Río Ceballos";
            } else if (cityName.equals("Rosario")) {
                city = "Rosario";
            } else if (cityName.equals("San Fernando")) {
                city = "San Fernando";
            } else if (county.equals("Monte Partido")) {
                city = "San Miguel del Monte";
            } else if (cityName.equals("Tandil")) {
                city = "Tandil";
            } else if (cityName.equals("Tandil")) {
                city = "Tandil";
            } else if (cityName.equals("Villa Allende")) {
                city = "Valle Allende";
            } else if (cityName.equals("Villa María")) {
                city = "Villa María";
            } else if (cityName.equals("Zarate")) {
                city = "Zárate";
            } else if (cityName.equals("Santos Lugares") && county.equals("Tres de Febrero Partido")) {
                city = "3 de Febrero";
            } else if (cityName.equals("Adrogué")) {
                city = "Adrogué";
            } else if (cityName.equals("Bahía Blanca")) {
                city = "Bahía Blanca";
            } else if (cityName.equals("CF") || state.equals("Autonomous City of Buenos Aires") || state.equals("CABA")) {
                city = "Capital Federal";
            } else if (cityName.equals("City Bell")) {
                city = "City Bell";
            } else if (cityName.equals("Don Torcuato")) {
                city = "Don Torcuato";
            } else if (cityName.equals("Esteban Echeverría")) {
                city = "Esteban Echeverría";
            } else if (cityName.equals("Gregorio de Laferrère")) {
                city = "Gregorio de Laferrere";
            } else if (cityName.equals("Hurlingham")) {
                city = "Hurlingham";
            } else if (cityName.equals("Ituzaingó")) {
                city = "Ituzaingó";
            } else if (cityName.equals("José C. Paz")) {
                city = "José Carlos Paz";
            } else if (cityName.equals("José León Suárez")) {
                city = "José León Suárez";
            } else if (county.equals("La Matanza Partido") && state.equals("Buenos Aires Province")) {
                city = "La Matanza";
            } else if (cityName.equals("La Plata")) {
                city = "La Plata";
            } else if (cityName.equals("Lanús Oeste") || cityName.equals("Lanús Este")) {
                city = "Lanús";
            } else if (cityName.equals("Lomas de Zamora")) {
                city = "Lomas de Zamora";
            } else if (cityName.equals("Mar del Plata")) {
                city = "Mar del Plata";
            } else if (cityName.equals("Martínez")) {
                city = "Martínez";
            } else if (cityName.equals("Mercedes")) {
                city = "Mercedes";
            } else if (cityName.equals("Merlo")) {
                city = "Merlo";
            } else if (cityName.equals("Moreno")) {
                city = "Moreno";
            } else if (cityName.equals("Morón")) {
                city = "Morón";
            } else if (cityName.equals("Quilmes")) {
                city = "Quilmes";
            } else if (cityName.equals("San Isidro")) {
                city = "San Isidro";
            } else if (cityName.equals("General San Martín")) {
                city = "San Martín";
            } else if (cityName.equals("San Miguel")) {
                city = "San Miguel";
            } else if (cityName.equals("CF") && neighborhood.equals("San Nicolás")) {
                city = "San Nicolás";
            } else if (cityName.equals("San Vicente")) {
                city = "San Vicente";
            } else if (cityName.equals("Tigre")) {
                city = "Tigre";
            } else if (cityName.equals("Turdera")) {
                city = "Turdera";
            } else if (cityName.equals("Vicente López")) {
                city = "Vicente López";
            } else if (cityName.equals("Wilde")) {
                city = "Wilde";
            }
        }
        // The Brazil rows test the city component, the county (the municipality) or the borough.
        // Many of the later rows compare accent-stripped text.
        if (countryName.equals("Brazil")) {
            is_validCountry = true;
            // Keyed on county, so any locality inside that municipality resolves here whatever
            // cityName holds. The output drops the first accent.
            if (county.equals("Águas de Lindóia")) {
                city = "Aguas de Lindóia";
            } else if (cityName.equals("Angra dos Reis")) {
                city = "Angra dos Reis";
            } else if (borough.equals("Brazlândia")) {
                city = "Brazlândia";
            } else if (cityName.equals("Cabo Frio")) {
                city = "Cabo Frio";
            } else if (cityName.equals("Campo Grande")) {
                city = "Campo Grande";
            } else if (county.equals("Campos dos Goytacazes")) {
                city = "Campos dos Goytacazes";
            } else if (cityName.equals("Colombo")) {
                city = "Colombo";
            } else if (cityName.equals("Contagem")) {
                city = "Contagem";
            } else if (cityName.equals("Duque de Caxias")) {
                city = "Duque de Caxias";
            } else if (cityName.equals("Fortaleza")) {
                city = "Fortaleza";
            } else if (cityName.equals("Aparecida de Goiânia") || cityName.equals("Goiânia")) {
                city = "Goiania";
            } else if (cityName.equals("Ibirité")) {
                city = "Ibirité";
            } else if (cityName.equals("Indaiatuba")) {
                city = "Indaiatuba";
            } else if (cityName.equals("Jacareí")) {
                city = "Jacareí";
            } else if (county.equals("Lindóia")) {
                city = "Lindóia";
            } else if (county.equals("Mairiporã")) {
                city = "Mairiporã";
            } else if (cityName.equals("Niteroi")) {
                city = "Niteroi";
            } else if (cityName.equals("Nova Iguaçu") || county.equals("Nova Iguaçu")) {
                city = "Nova Iguaçu";
            } else if (cityName.equals("Novo Hamburgo") || county.equals("Novo Hamburgo")) {
                city = "Novo Hamburgo";
            } else if (county.equals("Petrópolis")) {
                city = "Petrópolis";
            } else if (borough.equals("Planaltina") && county.equals("Brasília")) {
                city = "Planaltina";
            } else if (cityName.equals("Porto Alegre")) {
                city = "Porto Alegre";
            } else if (cityName.equals("Ribeirão das Neves") || county.equals("Ribeirão das Neves")) {
                city = "Ribeirão das Neves";
            } else if (cityName.equals("Ribeirão Preto") || county.equals("Ribeirão Preto")) {
                city = "Ribeirão Preto";
            } else if (cityName.equals("Rio das Ostras") || county.equals("Rio das Ostras")) {
                city = "Rio das Ostras";
            } else if (state.equals("State of Rio de Janeiro") && county.equals("Rio de Janeiro") && cityName.equals("Rio de Janeiro")) {
                city = "Rio de Janeiro";
            } else if (state.equals("Bahia") && cityName.equals("Salvador")) {
                city = "Salvador";
            } else if (cityName.equals("Santana de Parnaíba")) {
                city = "Santana de Parnaiba";
            } else if (county.equals("Santos") && cityName.equals("Santos")) {
                city = "Santos";
            } else if (county.equals("São Carlos") && state.equals("São Paulo")) {
                city = "São Carlos";
            } else if (county.equals("São Gonçalo") && cityName.equals("São Gonçalo")) {
                city = "São Gonçalo";
            } else if (cityName.equals("São João de Meriti") && county.equals("São João de Meriti")) {
                city = "São João de Meriti";
            } else if (cityName.equals("São José dos Campos")) {
                city = "São José dos Campos";
            } else if (cityName.equals("São Leopoldo")) {
                city = "São Leopoldo";
            } else if (cityName.equals("Barueri")) {
                city = "Barueri";
            } else if (cityName.equals("Belo Horizonte")) {
                city = "Belo Horizonte";
            } else if (stripAccents(cityName).equals(stripAccents("Brasilia"))) {
                city = "Brasília";
            } else if (cityName.equals("Campinas")) {
                city = "Campinas";
            } else if (stripAccents(cityName).equals(stripAccents("Carapicuíba"))) {
                city = "Carapicuíba";
            } else if (cityName.equals("Cotia")) {
                city = "Cotia";
            } else if (cityName.equals("Curitiba")) {
                city = "Curitiba";
            } else if (cityName.equals("Diadema")) {
                city = "Diadema";
            } else if (cityName.equals("Embu das Artes")) {
                city = "Embu";
            } else if (cityName.equals("Ferraz de Vasconcelos")) {
                city = "Ferraz de Vasconcelos";
            } else if (cityName.equals("Franco da Rocha")) {
                city = "Franco da Rocha";
            } else if (cityName.equals("Guarulhos")) {
                city = "Guarulhos";
            } else if (stripAccents(cityName).equals(stripAccents("São Paulo")) && borough.equals("Itaquera")) {
                city = "Itaquera";
            } else if (cityName.equals("Itu")) {
                city = "Itu";
            } else if (cityName.equals("Jandira")) {
                city = "Jandira";
            } else if (stripAccents(cityName).equals(stripAccents("Jundiaí"))) {
                city = "Jundiaí";
            } else if (stripAccents(cityName).equals(stripAccents("Mauá"))) {
                city = "Mauá";
            } else if (cityName.equals("Mogi das Cruzes")) {
                city = "Mogi das Cruzes";
            } else if (cityName.equals("Osasco")) {
                city = "Osasco";
            } else if (stripAccents(cityName).equals(stripAccents("Poá"))) {
                city = "Poá";
            } else if (stripAccents(cityName).equals(stripAccents("Santo André"))) {
                city = "Santo André";
            } else if (stripAccents(cityName).equals(stripAccents("São Bernardo do Campo"))) {
                city = "São Bernardo do Campo";
            } else if (stripAccents(cityName).equals(stripAccents("São Caetano do Sul"))) {
                city = "São Caetano";
            } else if (stripAccents(cityName).equals(stripAccents("São João da Boa Vista"))) {
                city = "São João da Boa Vista";
            } else if (stripAccents(cityName).equals(stripAccents("São Paulo"))) {
                city = "São Paulo";
            } else if (stripAccents(cityName).equals(stripAccents("Taboão da Serra"))) {
                city = "Taboão da Serra";
            } else if (stripAccents(cityName).equals(stripAccents("Taubaté"))) {
                city = "Taubaté";
            } else if (cityName.equals("Uberaba") && state.equals("Minas Gerais")) {
                city = "Uberaba";
            }
        }
        // Chile resolves mostly to regions, through the state component. A few city names are
        // tested just before their region, so the city name wins over the region.
        if (countryName.equals("Chile")) {
            is_validCountry = true;
            // Either the city or the region triggers this row, so any address in Antofagasta
            // Region becomes Antofagasta.
            if (cityName.equals("Antofagasta") || state.equals("Antofagasta Region")) {
                city = "Antofagasta";
            } else if (state.equals("Araucania")) {
                city = "Araucanía";
            } else if (state.equals("Arica and Parinacota Region")) {
                city = "Arica y Parinacota";
            } else if (state.equals("Atacama Region")) {
                city = "Atacama";
            } else if (cityName.equals("Concepcion")) {
                city = "Concepción";
            } else if (state.equals("Bio-Bio") || state.equals("Bío Bío Region")) {
                city = "Biobío";
            } else if (state.equals("Coquimbo Region")) {
                city = "Coquimbo";
            } else if (state.equals("Los Lagos Region")) {
                city = "Los Lagos";
            } else if (state.equals("Los Ríos Region")) {
                city = "Los Ríos";
            } else if (county.equals("Magallanes Province")) {
                city = "Magallanes";
            } else if (cityName.equals("Talca")) {
                city = "Talca";
            } else if (state.equals("Maule Region")) {
                city = "Maule";
            } else if (cityName.equals("Rancagua")) {
                city = "Rancagua";
            } else if (state.equals("O'Higgins Region")) {
                city = "O`Higgins";
            } else if (state.equals("Santiago Metropolitan Region") || state.equals("Región Metropolitana")) {
                city = "Santiago";
            } else if (state.equals("Tarapaca") || state.equals("Tarapacá Region")) {
                city = "Tarapacá";
            } else if (state.equals("Valparaiso") || state.equals("Valparaiso Region")) {
                city = "Valparaíso";
            }
        }
        // Colombia is keyed almost entirely on cityName, and many outputs add accents the input
        // lacks. The one state-based row catches the island department.
        if (countryName.equals("Colombia")) {
            is_validCountry = true;
            if (cityName.equals("Bello")) {
                city = "Bello";
            } else if (cityName.equals("Cucuta")) {
                city = "Cúcuta";
            } else if (cityName.equals("Envigado")) {
                city = "Envigado";
            } else if (cityName.equals("Floridablanca")) {
                city = "Floridablanca";
            } else if (cityName.equals("Giron")) {
                city = "Girón";
            } else if (cityName.equals("Itagui")) {
                city = "Itagüi";
            } else if (cityName.equals("Palmira")) {
                city = "Palmira";
            } else if (cityName.equals("Sabaneta")) {
                city = "Sabaneta";
            } else if (cityName.equals("Sogamoso")) {
                city = "Sogamoso";
            } else if (cityName.equals("Armenia")) {
                city = "Armenia";
            } else if (cityName.equals("Barranquilla D.E.I y P.")) {
                city = "Barranquilla";
            } else if (cityName.equals("Bogotá")) {
                city = "Bogota";
            } else if (cityName.equals("Bucaramanga")) {
                city = "Bucaramanga";
            } else if (cityName.equals("Cajicá")) {
                city = "Cajicá";
            } else if (cityName.equals("Cali")) {
                city = "Cali";
            } else if (cityName.equals("Cartagena De Indias (Distrito Tur\u00ccstico Y Cultural)")) {
                city = "Cartagena";
            } else if (cityName.equals("Chia")) {
                city = "Chia";
            } else if (cityName.equals("Cucuta")) {
                city = "Cúcuta";
            } else if (cityName.equals("Duitama")) {
                city = "Duitama";
            } else if (cityName.equals("Girardot")) {
                city = "Girardot";
            } else if (cityName.equals("Ibague")) {
                city = "Ibague";
            } else if (cityName.equals("Manizales")) {
                city = "Manizales";
            } else if (cityName.equals("Medellin")) {
                city = "Medellín";
            } else if (cityName.equals("Monteria")) {
                city = "Montería";
            } else if (cityName.equals("Neiva")) {
                city = "Neiva";
            } else if (cityName.equals("Pasto")) {
                city = "Pasto";
            } else if (cityName.equals("Pereira")) {
                city = "Pereira";
            } else if (cityName.equals("Popayan")) {
                city = "Popayán";
            } else if (state.equals("Archipelago of San Andres Providencia and Santa Catalina")) {
                city = "San Andrés";
            } else if (cityName.equals("Santa Marta (Distrito Turístico Cultural E Histórico)")) {
                city = "Santa Marta";
            } else if (cityName.equals("Tunja")) {
                city = "Tunja";
            } else if (cityName.equals("Valledupar")) {
                city = "Valledupar";
            } else if (cityName.equals("Villao")) {
                city = "Villavicencio";
            } else if (cityName.equals("Yopal")) {
                city = "Yopal";
            } else if (cityName.equals("Zipaquira")) {
                city = "Zipaquirá";
            }
        }
        // Peru combines cityName, neighborhood and the separate department argument. department is
        // read only inside this block, so a null department throws only when the first department
        // row is reached.
        if (countryName.equals("Peru")) {
            is_validCountry = true;
            // An exact match, so this row does not catch Lurigancho-Chosica, which has its own row
            // further down.
            if (cityName.equals("Lurigancho")) {
                city = "Lurigancho";
            } else if (cityName.equals("Ancon")) {
                city = "Ancón";
            } else if (cityName.equals("Asia District")) {
                city = "Asia";
            } else if (neighborhood.equals("Grumete Medina")) {
                city = "Grumete Medina";
            } else if (neighborhood.equals("Salamanca")) {
                city = "Salamanca";
            } else if (cityName.equals("Ate")) {
                city = "Ate";
            } else if (cityName.equals("Barranco District")) {
                city = "Barranco";
            } else if (cityName.equals("Bellavista")) {
                city = "Bellavista";
            } else if (cityName.equals("Breña")) {
                city = "Breña";
            } else if (cityName.equals("Callao")) {
                city = "Callao";
            } else if (cityName.equals("Carabayllo District")) {
                city = "Carabayllo";
            } else if (department.equals("Carmen de la Legua Reynoso")) {
                city = "Carmen de la Legua Reynoso";
            } else if (cityName.equals("Chaclacayo")) {
                city = "Chaclacayo";
            } else if (department.equals("Chorrillos")) {
                city = "Chorrillos";
            } else if (department.equals("Cieneguilla")) {
                city = "Cieneguilla";
            } else if (cityName.equals("Comas District")) {
                city = "Comas";
            } else if (department.equals("El Agustino")) {
                city = "El Agustino";
            } else if (department.equals("Independencia")) {
                city = "Independencia";
            } else if (cityName.equals("Jesus Maria")) {
                city = "Jesús María";
            } else if (cityName.equals("La Molina District")) {
                city = "La Molina";
            } else if (cityName.equals("La Perla")) {
                city = "La Perla";
            } else if (cityName.equals("La Punta District")) {
                city = "La Punta";
            } else if (department.equals("La Victoria")) {
                city = "La Victoria";
            } else if (neighborhood.equals("Las Virreinas")) {
                city = "Las Virreinas";
            } else if (department.equals("Lima")) {
                city = "Lima";
            } else if (department.equals("Lince District")) {
                city = "Lince";
            } else if (cityName.equals("Los Olivos")) {
                city = "Los Olivos";
            } else if (cityName.equals("Lurigancho-Chosica")) {
                city = "Lurigancho Chosica";
            } else if (department.equals("Lurin")) {
                city = "Lurín";
            } else if (department.equals("Magdalena del Mar")) {
                city = "Magdalena del Mar";
            } else if (cityName.equals("Miraflores District")) {
                city = "Miraflores";
            } else if (department.equals("Pachacamac")) {
                city = "Pachacámac";
            } else if (cityName.equals("Pucusana District")) {
                city = "Pucusana";
            } else if (department.equals("Pueblo Libre")) {
                city = "Pueblo Libre";
            } else if (cityName.equals("Puente Piedra")) {
                city = "Puente Piedra";
            } else if (department.equals("Punta Hermosa")) {
                city = "Punta Hermosa";
            } else if (department.equals("Punta Negra")) {
                city = "Punta Negra";
            } else if (department.equals("Rimac")) {
                city = "Rimac";
            } else if (department.equals("San Bartolo District")) {
                city = "San Bartolo";
            } else if (cityName.equals("San Borja")) {
                city = "San Borja";
            } else if (cityName.equals("San Isidro District")) {
                city = "San Isidro";
            } else if (department.equals("San Juan de Lurigancho")) {
                city = "San Juan de Lurigancho";
            } else if (department.equals("San Juan de Miraflores")) {
                city = "San Juan de Miraflores";
            } else if (department.equals("San Luis")) {
                city = "San Luis";
            } else if (department.equals("San Martin de Porres")) {
                city = "San Martin de Porres";
            } else if (department.equals("San Miguel District")) {
                city = "San Miguel";
            } else if (cityName.equals("Santa Anita")) {
                city = "Santa Anita";
            } else if (department.equals("Santa Maria del Mar")) {
                city = "Santa Maria del mar";
            } else if (cityName.equals("Santa Rosa")) {
                city = "Santa Rosa";
            } else if (department.equals("Santiago de Surco")) {
                city = "Santiago de Surco";
            } else if (department.equals("Surquillo")) {
                city = "Surquillo";
            } else if (cityName.equals("Ventanilla District")) {
                city = "Ventanilla";
            } else if (department.equals("Villa El Salvador")) {
                city = "Villa el salvador";
            } else if (department.equals("Villa Maria Del Triunfo")) {
                city = "Villa María del Triunfo";

            }
        }

        // Puerto Rico resolves to zones instead of cities. Several municipalities and
        // neighborhoods share one zone; for example, cityName Carolina and borough Santurce both
        // give Zona Metro.
        if (countryName.equals("Puerto Rico")) {
            is_validCountry = true;
            // Caguas and Guaynabo both give Zona Central.
            if (cityName.equals("Caguas")) {
                city = "Zona Central";
            } else if (cityName.equals("Guaynabo")) {
                city = "Zona Central";
            } else if (cityName.equals("Bayamón")) {
                city = "Zona Metro";
            } else if (neighborhood.equals("Condado")) {
                city = "Zona Metro";
            } else if (borough.equals("Hato Rey")) {
                city = "Zona Metro";
            } else if (cityName.equals("Carolina")) {
                city = "Zona Metro";
            } else if (borough.equals("Río Piedras")) {
                city = "Zona Metro";
            } else if (cityName.equals("San Juan")) {
                city = "Zona Metro";
            } else if (borough.equals("Santurce")) {
                city = "Zona Metro";
            } else if (cityName.equals("Arecibo")) {
                city = "Zona Noroeste";
            } else if (cityName.equals("Mayagüez")) {
                city = "Zona Oeste";
            } else if (cityName.equals("Ponce")) {
                city = "Zona Sur";
            }
        }

        // Uruguay mixes city rows with state rows. Specific cities are tested before the broad
        // state rows, so they keep their own names.
        if (countryName.equals("Uruguay")) {
            is_validCountry = true;
            if (cityName.equals("Ciudad de la Costa")) {
                city = "Ciudad de la Costa";
            } else if (cityName.equals("Piriápolis")) {
                city = "Piriápolis";
            } else if (cityName.equals("San Carlos")) {
                city = "San Carlos";
            } else if (cityName.equals("Punta del Este")) {
                // State Maldonado catches any address there that was not already matched as
                // Piriápolis, San Carlos or Punta del Este just above.
                city = "Punta del Este";
            } else if (state.equals("Maldonado")) {
                city = "Maldonado";
            } else if (cityName.equals("Montevideo")) {
                city = "Montevideo";
            } else if (cityName.equals("Paysandu") || cityName.equals("Paysandú")) {
                city = "Paysandú";
            } else if (state.equals("Rocha")) {
                city = "Rocha";
            } else if (state.equals("Salto")) {
                city = "Salto";
            } else if (cityName.equals("Fray Bentos")) {
                city = "Fray Bentos";
            } else if (cityName.equals("Las Piedras")) {
                city = "Las Piedras";
            } else if (cityName.equals("Rivera")) {
                city = "Rivera";
            } else if (state.equals("San José") || state.equals("San Jose")) {
                city = "San José";
            } else if (state.equals("Artigas")) {
                city = "Artigas";
            } else if (cityName.equals("Mercedes")) {
                city = "Mercedes";
            } else if (cityName.equals("Treinta y Tres")) {
                city = "Treinta y Tres";
            }
        }

        // Four city names are recognized, by exact match. Any other city leaves city empty, while
        // the country still counts as valid.
        if (countryName.equals("Venezuela")) {
            is_validCountry = true;
            if (cityName.equals("Caracas")) {
                city = "Caracas";
            } else if (cityName.equals("Maracaibo")) {
                city = "Maracaibo";
            } else if (cityName.equals("San Diego")) {
                city = "San Diego";
            } else if (cityName.equals("Valencia")) {
                city = "Valencia";
            }
        }

        // Only the accented name México enters this block. An input of Mexico can still be flagged
        // valid by the list scan, but it never resolves a city. This block heads an else-if chain
        // with Panama, Paraguay and Ecuador, which behaves like separate ifs because countryName
        // can equal only one literal.
        if (countryName.equals("México")) {
            is_validCountry = true;
            // The early rows pair county or state with the city component, so a shared name
            // resolves only under the listed state; for example, Manzanillo matches only when
            // state is Colima.
            if (county.equals("Tuxtla Gutiérrez") && cityName.equals("Tuxtla Gutiérrez")) {
                city = "Tuxtla Gutiérrez";
            } else if (state.equals("Chihuahua") && borough.equals("Zona Centro II")) {
                city = "Zona Centro II";
            } else if (state.equals("Chihuahua") && borough.equals("Delicias")) {
                city = "Delicias";
            } else if (county.equals("Parral") && cityName.equals("Parral")) {
                city = "Hidalgo del Parral";
            } else if (state.equals("Chihuahua") && borough.equals("Ciudad Juarez")) {
                city = "Juárez";
            } else if (county.equals("Villa de Álvarez") && state.equals("Colima")) {
                city = "Ciudad de Villa de Álvarez";
            } else if (county.equals("Colima") && state.equals("Colima") && cityName.equals("Colima")) {
                city = "Colima";
            } else if (state.equals("Colima") && cityName.equals("Manzanillo")) {
                city = "Manzanillo";
            } else if (county.equals("Tecomán Municipality") && cityName.equals("Tecomán")) {
                city = "Tecomán";
            } else if (borough.equals("Magdalena Contreras")) {
                city = "La Magdalena Contreras";
            } else if (cityName.equals("Villa Milpa Alta")) {
                city = "Milpa Alta";
            } else if (cityName.equals("Chicoloapan de Juárez")) {
                city = "Chicoloapan";
            } else if (cityName.equals("Ciudad López Mateos")) {
                city = "Ciudad López Mateos";
            } else if (cityName.equals("Coacalco") && neighborhood.equals("Coacalco")) {
                city = "Coacalco de Berriozabal";
            } else if (cityName.equals("Cuautitlán Izcalli")) {
                city = "Cuautitlan Izcalli";
            } else if (cityName.equals("Ixtapaluca")) {
                city = "Ixtapaluca";
            } else if (cityName.equals("Lerma de Villada")) {
                city = "Lerma de Villada";
            } else if (cityName.equals("Ojo de Agua")) {
                city = "Ojo de Agua";
            } else if (cityName.equals("San Mateo Atenco")) {
                city = "San Mateo Atenco";
            } else if (cityName.equals("Teotihuacán de Arista")) {
                city = "Teotihuacan de Arista";
            } else if (cityName.equals("Texcoco de Mora")) {
                city = "Texcoco de Mora";
            } else if (cityName.equals("La Paz") && county.equals("La Paz")) {
                city = "La Paz";
            } else if (state.equals("Guanajuato") && cityName.equals("Centro Familiar La Soledad")) {
                city = "Centro Familiar La Soledad";
            } else if (cityName.equals("Tultitlán de Mariano Escobedo")) {
                city = "Tultitlán de Mariano Escobedo";
            } else if (state.equals("Guanajuato") && cityName.equals("Irapuato")) {
                city = "Irapuato";
            } else if (county.equals("San Francisco del Rincón") && cityName.equals("San Francisco del Rincón")) {
                city = "San Francisco del Rincón";
            } else if (state.equals("Guerrero") && cityName.equals("Acapulco")) {
                city = "Acapulco";
            } else if (county.equals("Tlaquepaque") && borough.equals("Jalisco")) {
                city = "Tlaquepaque";
            } else if (county.equals("Tlajomulco de Zúñiga") && cityName.equals("Tlajomulco de Zuñiga")) {
                city = "Tlajomulco de Zúñiga";
            } else if (county.equals("San Pedro Cholula") && cityName.equals("Cholula de Rivadavia (San Pedro Cholula)")) {
                city = "Cholula de Rivadavia San Pedro Cholula";
            } else if (county.equals("Puebla") && cityName.equals("Puebla")) {
                city = "Heroica Puebla de Zaragoza";
            } else if (state.equals("Puebla") && cityName.equals("San Juan Cuautlancingo")) {
                city = "San Juan Cuautlancingo";
            } else if (state.equals("Puebla") && cityName.equals("San Martín Texmelucan de Labastida")) {
                city = "San Martin Texmelucan de Labastida";
            } else if (state.equals("Querétaro") && cityName.equals("Santiago de Querétaro")) {
                city = "Santiago de Querétaro";
            } else if (state.equals("Quintana Roo") && cityName.equals("Playa del Carmen")) {
                city = "Playa del Carmen";
            } else if (state.equals("San Luis Potosi") && cityName.equals("Ciudad Valles")) {
                city = "Ciudad Valles";
            } else if (county.equals("Sonora") && cityName.equals("Hermosillo")) {
                city = "Hermosillo";
            } else if (borough.equals("Cuadrante II") && cityName.equals("Villahermosa")) {
                city = "Cuadrante II";
            } else if (state.equals("Veracruz") && cityName.equals("Minatitlán")) {
                city = "Minatitlan";
            } else if (county.equals("Poza Rica") && cityName.equals("Poza Rica de Hidalgo")) {
                city = "Poza Rica";
            } else if (state.equals("Zacatecas") && county.equals("Zacatecas") && cityName.equals("Zacatecas")) {
                city = "Zacatecas";
            } else if (cityName.equals("Aguascalientes")) {
                city = "Aguascalientes";
            } else if (cityName.equals("Mexicali") && state.equals("Baja California")) {
                city = "Mexicali";
            } else if (cityName.equals("Tijuana") && state.equals("Baja California")) {
                city = "Tijuana";
            } else if (cityName.equals("Chihuahua") && state.equals("Chihuahua")) {
                city = "Chihuahua";
            } else if (cityName.equals("Saltillo") && state.equals("Coahuila")) {
                city = "Saltillo";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equals("Álvaro Obregón")) {
                city = "Álvaro Obregón";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equals("Azcapotzalco")) {
                city = "Azcapotzalco";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equals("Benito Juárez")) {
                city = "Benito Juárez";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equals("Coyoacán")) {
                city = "Coyoacán";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Cuajimalpa de Morelos")) {
                city = "Cuajimalpa de Morelos";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Cuauhtémoc")) {
                city = "Cuauhtémoc";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Gustavo A. Madero")) {
                city = "Gustavo A Madero";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Iztacalco")) {
                city = "Iztacalco";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Iztapalapa")) {
                city = "Iztapalapa";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Magdalena Contreras")) {
                city = "Magdalena Contreras";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Miguel Hidalgo")) {
                city = "Miguel Hidalgo";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Tlalpan")) {
                city = "Tlalpan";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Venustiano Carranza")) {
                city = "Venustiano Carranza";
            } else if (cityName.equals("México D.F.") && state.equals("Federal District") && borough.equalsIgnoreCase("Xochimilco")) {
                city = "Xochimilco";
            } else if (cityName.equals("Durango") && state.equals("Durango")) {
                city = "Durango";
            } else if (state.equals("State of Mexico") && cityName.equals("Atizapán de Zaragoza")) {
                city = "Atizapán de Zaragoza";
            } else if (state.equals("State of Mexico") && cityName.equals("Ciudad de lópez mateos")) {
                city = "Ciudad de lópez mateos";
            } else if (state.equals("State of Mexico") && cityName.equals("Ciudad Nezahualcóyotl")) {
                city = "Ciudad Nezahualcóyotl";
            } else if (state.equals("State of Mexico") && cityName.equals("Cuautitlán Izcalli")) {
                city = "Cuautitlán Izcalli";
            } else if (state.equals("State of Mexico") && cityName.equals("Cuautitlán")) {
                city = "Cuautitlán";
            } else if (state.equals("State of Mexico") && county.equals("Ecatepec")) {
                city = "Ecatepec de Morelos";
            } else if (state.equals("State of Mexico") && cityName.equals("Huixquilucan")) {
                city = "Huixquilucan";
            } else if (state.equals("State of Mexico") && cityName.equals("Jesús del Monte")) {
                city = "Jesús del Monte";
            } else if (state.equals("State of Mexico") && cityName.equals("Metepec")) {
                city = "Metepec";
            } else if (state.equals("State of Mexico") && cityName.equals("Naucalpan de Juárez")) {
                city = "Naucalpan de Juárez";
            } else if (state.equals("State of Mexico") && cityName.equals("Coacalco")) {
                city = "San Francisco Coacalco";
            } else if (state.equals("State of Mexico") && cityName.equals("Tlalnepantla")) {
                city = "Tlalnepantla";
            } else if (state.equals("State of Mexico") && cityName.equals("Toluca")) {
                city = "Toluca de Lerdo";
            } else if (state.equals("Guanajuato") && cityName.equals("Irapauto")) {
                city = "Irapauto";
            } else if (state.equals("Guanajuato") && cityName.equals("León")) {
                city = "León de Los Aldama";
            } else if (state.equals("Hidalgo") && cityName.equals("Pachuca")) {
                city = "Pachuca de Soto";
            } else if (state.equals("Jalisco") && cityName.equals("Guadalajara")) {
                city = "Guadalajara";
            } else if (state.equals("Jalisco") && cityName.equals("La Tijera")) {
                city = "La Tijera";
            } else if (state.equals("Jalisco") && cityName.equals("Zapopan")) {
                city = "Zapopan";
            } else if (state.equals("Michoacán") && cityName.equals("Morelia")) {
                city = "Morelia";
            } else if (state.equals("Morelos") && cityName.equals("Cuernavaca")) {
                city = "Cuernavaca";
            } else if (state.equals("Nayarit") && cityName.equals("Tepic")) {
                city = "Tepic";
            } else if (state.equals("Nuevo Leon") && county.equals("Apodaca")) {
                city = "Apodaca";
            } else if (state.equals("Nuevo Leon") && county.equals("Guadalupe")) {
                city = "Guadalupe";
            } else if (state.equals("Nuevo Leon") && cityName.equals("Monterrey")) {
                city = "Monterrey";
            } else if (state.equals("Nuevo Leon") && county.equals("San Nicolás de los Garza")) {
                city = "San Nicolás de Los Garza";
            } else if (state.equals("Nuevo Leon") && county.equals("San Pedro Garza García")) {
                city = "San Pedro Garza García";
            } else if (state.equals("Oaxaca")) {
                city = "Oaxaca";
            } else if (state.equals("Puebla") && cityName.equals("Tlaxcalancingo")) {
                city = "Tlaxcalancingo";
            } else if (state.equals("Puebla") && county.equals("Puebla") && neighborhood.equals("Centro Histórico")) {
                city = "Puebla";
            } else if (state.equals("Querétaro") && cityName.equals("Santiago de Querétaro")) {
                city = "Querétaro";
            } else if (state.equals("Querétaro") && cityName.equals("El Pueblito")) {
                city = "El Pueblito";
            } else if (state.equals("Querétaro") && cityName.equals("Candiles")) {
                city = "Candiles";
            } else if (state.equals("Quintana Roo") && cityName.equals("Cancún")) {
                city = "Cancún";
            } else if (state.equals("San Luis Potosi") && cityName.equals("San Luis Potosi")) {
                city = "San Luis Potosí";
            } else if (state.equals("Sinaloa") && cityName.equals("Culiacán")) {
                city = "Culiacan Rosales";
            } else if (state.equals("Tabasco") && cityName.equals("Villahermosa")) {
                city = "Villahermosa";
            } else if (state.equals("Veracruz") && cityName.equals("Boca del Río")) {
                city = "Boca del Río";
            } else if (state.equals("Veracruz") && cityName.equals("Coatzacoalcos")) {
                city = "Coatzacoalcos";
            } else if (state.equals("Veracruz") && cityName.equals("Heroica Veracruz")) {
                city = "Veracruz";
            } else if (state.equals("Yucatan") && cityName.equals("Merida")) {
                city = "Mérida";
            }
        } else if (countryName.equals("Panama")) {
            is_validCountry = true;
            // State and city must both read Panama for the capital to resolve.
            if (state.equals("Panama") && cityName.equals("Panama")) {
                city = "Ciudad de Panamá";
            } else if (cityName.equals("San Miguelito") && county.equals("San Miguelito")) {
                city = "San Miguelito";
            }

        } else if (countryName.equals("Paraguay")) {
            is_validCountry = true;
            if (state.equals("Asunción") && cityName.equals("Asuncion")) {
                city = "Asunción";
            } else if (cityName.equals("Fernando De La Mora")) {
                city = "Fernando de la Mora";
            } else if (cityName.equals("Lambare") && county.equals("Lambare")) {
                city = "Lambaré";
            } else if (cityName.equals("San Lorenzo")) {
                city = "San Lorenzo";
            } else if (cityName.equals("Villa Elisa")) {
                city = "Villa Elisa";
            }
        } else if (countryName.equals("Ecuador")) {
            is_validCountry = true;
            // The Cumbayá row comes first, so that borough inside the Quito metropolitan district
            // resolves to Cumbayá even when cityName reads Quito.
            if (borough.equals("Cumbayá") && county.equals("Distrito Metropolitano de Quito")) {
                city = "Cumbayá";
            } else if (cityName.equals("Quito") && county.equals("Distrito Metropolitano de Quito")) {
                city = "Quito";
            } else if (cityName.equals("Guayaquil")) {
                city = "Guayaquil";
            }
        }

        // First flag: country is supported; second flag: a city was matched
        boolean validCity = !city.equals("");
        // The two flags are set separately. A supported country with an unmatched city gives
        // (true, false), and a country that is neither listed nor handled gives (false, false).
        // The pair false and true cannot occur, because every assignment to city happens inside a
        // block that also sets the country flag.
        FlagPair flagPair = new FlagPair(is_validCountry, validCity);
        // city holds the canonical output name and is empty when no row matched. The second flag
        // already records that emptiness.
        return new Pair<>(flagPair, city);
    }

    /**
     * Replaces a fixed set of lowercase accented vowels with plain letters and leaves everything
     * else unchanged, including uppercase accented letters, ç, ñ, â and ô. Example: São Bernardo
     * do Campo becomes Sao Bernardo do Campo, and Jundiaí becomes Jundiai. A null argument throws
     * NullPointerException on the first replace.
     */
    public static String stripAccents(String string) {
        // Each replace returns a new String, so the result is reassigned. The order of the calls
        // does not matter, because no replacement produces a character that another call looks
        // for.
        string = string.replace("à", "a").replace("á", "a").replace("ã", "a");
        string = string.replace("é", "e").replace("è", "e");
        // ê is folded to e along with é and è, so these accents on e all compare equal after
        // stripping.
        string = string.replace("ê", "e").replace("í", "i")
                .replace("ì", "i").replace("ó", "o");
        // ü also maps to u; for example, Mayagüez becomes Mayaguez.
        string = string.replace("ò", "o").replace("õ", "o").replace("ú", "u")
                .replace("ù", "u").replace("ü", "u");
        return string;
    }
}
